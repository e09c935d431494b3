/*
 * Server response whose data carries one boolean ad setting.
 */
package pl.weltarix.lanrera.model.json;

public class JGetAdsSetting extends JBaseServerResponse {

    public MAdSetting data;

       
    static public class MAdSetting{
        public boolean status;
    	
    	
    }
}
