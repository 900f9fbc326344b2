package com.ralrolor.whereiamsend_app.userdatabase;

/**
 * Server endpoints used for position sending, avatar registration and checking whether an id code
 * exists.
 */
public interface ConfigData {
    
    // Set these values before testing
     
    public static final String SERVER_SENDPOSITION =
    	"https://whereiam-server.example/WhereIamPHP/sendposition.php";
    public static final String SERVER_REGISTERAVATAR =
    	"https://whereiam-server.example/WhereIamPHP/registeravatar.php";
    public static final String SERVER_EXISTUSER =
      	"https://whereiam-server.example/WhereIamPHP/existidcode.php";

    public static final int BACKOFF_MILLI_SECONDS = 1000;
    public static final int MAX_ATTEMPTS = 5;

}
