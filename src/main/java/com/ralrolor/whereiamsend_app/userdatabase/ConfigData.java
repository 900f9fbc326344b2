package com.ralrolor.whereiamsend_app.userdatabase;

/**
 * Server endpoints used for position sending, avatar registration and checking whether an id code
 * exists.
 */
public interface ConfigData {
    
    // Set these values before testing; the system property whereiam.server (such as
    // http://localhost:8080) replaces the given server.
     
    public static final String SERVER =
    	System.getProperty("whereiam.server", "https://whereiam-server.example");
    public static final String SERVER_SENDPOSITION =
    	SERVER + "/WhereIamPHP/sendposition.php";
    public static final String SERVER_REGISTERAVATAR =
    	SERVER + "/WhereIamPHP/registeravatar.php";
    public static final String SERVER_EXISTUSER =
      	SERVER + "/WhereIamPHP/existidcode.php";

    public static final int BACKOFF_MILLI_SECONDS = 1000;
    public static final int MAX_ATTEMPTS = 5;

}
