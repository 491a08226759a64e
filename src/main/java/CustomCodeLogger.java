/*
 * Writes timestamped lines to a log file and echoes each message to standard output. openLog must
 * succeed before anything reaches the file, and closeLog flushes and closes it; if openLog fails,
 * messages still go to standard output only.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomCodeLogger
{
    String myLogFileName = null;
    BufferedWriter bw = null;
    /**
     * Set only when openLog succeeds and never cleared; it guards every write, flush and close.
     */
    boolean logging = false;
    boolean append = false;

    /**
     * Constructor
     * 
     * @param logFile path of the log file
     * @param append whether to append to an existing log file
     */
    public CustomCodeLogger(String logFile, boolean append)
    {
        this.myLogFileName = logFile;
        this.append = append;
    }

    public void openLog()
    {
        try
        {
            bw = new BufferedWriter(new FileWriter(new File(myLogFileName), append));
            logging = true;
        }
        catch (IOException e)
        {
            System.out.println("CustomCodeLogger - exception caught in openLog");
        }
    }

    public void flushLog()
    {
        if (logging)
            try
            {
                bw.flush();
            }
            catch (IOException e)
            {
            }
    }

    public void closeLog()
    {
        if (logging)
            try
            {
                bw.flush();
                bw.close();
            }
            catch (IOException e)
            {
            }
    }

    public void log(String s)
    {
        String sDateTime = null;
        // Local time with milliseconds and a numeric zone offset, ending in a space that separates
        // it from the message.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ ");
        Date dt = new Date();

        System.out.println(s);

        if (logging)
        {
            sDateTime = sdf.format(dt);
            try
            {
                // Write failures are swallowed, including writes after closeLog, so logging never
                // stops the caller.
                this.bw.write(sDateTime + s);
                this.bw.newLine();
            }
            catch (IOException e)
            {

            }
        }
    }
}
