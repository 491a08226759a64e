/*
 * Rule that is true when the version in $MQVERSION$ and the release in $MQRELEASE$ put MQ below
 * 7.1, logging both numbers.
 */
import com.zerog.ia.api.pub.CustomCodeRule;

public class MQVersion70OrLowerRule
    extends CustomCodeRule
{
    public boolean evaluateRule()
    {
        // create new ccl writing to $CUSTOM_CODE_LOG$
        CustomCodeLogger        ccl = new CustomCodeLogger((String)ruleProxy.getVariable("$CUSTOM_CODE_LOG$"), true);

        // open the log file
        ccl.openLog();

        try
        {
            ccl.log("=======================================================");
            ccl.log("CUSTOM RULE START: MQVersion70OrLowerRule");

            String              mqVersionS = (String)ruleProxy.getVariable("$MQVERSION$");
            String              mqReleaseS = (String)ruleProxy.getVariable("$MQRELEASE$");

            int                 mqVersionI = Integer.parseInt(mqVersionS);
            int                 mqReleaseI = Integer.parseInt(mqReleaseS);
            
            ccl.log("mqVersion: " + mqVersionI);
            ccl.log("mqRelease: " + mqReleaseI);
            ccl.log("CUSTOM RULE END: MQVersion70OrLowerRule ends");

            // E.g. 6.0 and 7.0 give true, while 7.1 and 8.0 give false.
            return ((mqVersionI < 7) || ((mqVersionI == 7) && (mqReleaseI < 1)));
        }
        catch(Throwable t)
        {
            /// Something failed.  Log it and return true.
            ccl.log(t.toString());
            // A missing or non-numeric variable makes parseInt throw and lands here, so the rule
            // then counts as true.
            return true;
        }
        finally
        {
            // Runs after either return, so the log is closed on both paths.
            ccl.closeLog();
        }
    }
    
}
