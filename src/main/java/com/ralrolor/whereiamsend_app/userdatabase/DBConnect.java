/*
 * Runs one background server call chosen by the "which" extra: 0 registers an avatar from idCode,
 * name and figureType, while 1 checks whether idCode exists and, when the status is below 400,
 * reads the id from the reply. The status, plus the id for case 1, goes into an intent that is set
 * as this activity's result. The activity then finishes itself, and the parsed values stay in
 * static fields.
 */
package com.ralrolor.whereiamsend_app.userdatabase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralrolor.whereiamsend_app.LoginActivity;

import java.util.StringTokenizer;

public class DBConnect extends Activity {

  DBController controller;
  Bundle inBundle;

  static final String TAG = "DBCONNECT-----";

  AsyncTask<Void, Void, Void> registerTask;
  public static int which = 0;
  public static String idCode;
  public static String name;
  public static int figureType;
  public  static int id;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      controller = (DBController)getApplicationContext();

      // get extras
      inBundle = getIntent().getExtras();
      // For any value other than 0 or 1, no call is made and the result carries status 0.
      which = inBundle.getInt("which",0);

      // get data for registerUser
      if (which == 0)
      {
          idCode     = inBundle.getString("idCode");
          name       = inBundle.getString("name");
          figureType = inBundle.getInt("figureType");
      } 
      else if (which == 1)
      {	  
    	  idCode = inBundle.getString("idCode");
      }

      final Context connect = this;
       
      registerTask = new AsyncTask<Void, Void, Void>() {
    	
    	  String[] dbResult = new String[1];
        int status;
        Intent returnIntent;

    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		returnIntent = new Intent(DBConnect.this, LoginActivity.class);
    		
    		if (which == 0)
    		{				
    			status = controller.registerAvatar(connect, idCode, name, figureType);
    		} 
    		else if (which == 1)
    		{	
    			status = controller.existUser(connect, idCode, dbResult);
    			if (status < 400)
    			{
    			    String IdNameColor = dbResult[0];

    			    if (!IdNameColor.isEmpty()) {
    			      // Drops the first and last characters and all double quotes, so [12,"Ann",3]
    			      // becomes 12,Ann,3 and the first token gives id 12.
    			      IdNameColor = IdNameColor.substring(1, IdNameColor.length() - 1).replace("\"", "");
    			      IdNameColor.trim();

    			      StringTokenizer tok = new StringTokenizer(IdNameColor, ",");
    			      id = Integer.valueOf(tok.nextToken());
    			    }
    			    // An empty reply leaves id at its earlier static value.
    			    returnIntent.putExtra("id", id);
    			}	
    		}
    	    
            returnIntent.putExtra("status", status );
    	    setResult(RESULT_OK,returnIntent); 

    	    return null;
            }
    	
 	    @Override
    	protected void onPostExecute(Void result) {
    			
    		registerTask = null;
 	        // Finishing returns the result set in doInBackground to the caller.
 	        finish();
    	}
      };
      
      registerTask.execute(null, null, null);	
  }
}
