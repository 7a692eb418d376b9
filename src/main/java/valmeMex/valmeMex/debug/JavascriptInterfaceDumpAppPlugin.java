/*
 * Stetho dumpapp plugin named js that runs JavaScript in the hosting page on command. exec
 * forwards the given script unchanged, and open-app wraps a navigation call around an app id. Both
 * go through the injector that a WebViewActivity installs in onStart and clears in onDestroy.
 * While no injector is set, each command only reports that no JavaScript engine is active.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class JavascriptInterfaceDumpAppPlugin implements DumperPlugin
{
    private static final String NAME = "js";
    private static final String CMD_EXEC = "exec";
    private static final String CMD_OPEN_APP = "open-app";

    /**
     * Created lazily by getInstance and shared by every caller, so an injector set by the activity
     * is the one dump commands use.
     */
    private static JavascriptInterfaceDumpAppPlugin INSTANCE;

    /**
     * Null until an activity installs an injector, and null again after it is cleared.
     */
    private JavascriptInjector injector;

    public static JavascriptInterfaceDumpAppPlugin getInstance()
    {
        if (null == INSTANCE)
        {
            INSTANCE = new JavascriptInterfaceDumpAppPlugin();
        }
        
        return INSTANCE;
    }

    public interface JavascriptInjector
    {
        void executeJavascript(String js);
    }
    
    public void initializeInterface(JavascriptInjector injector)
    {
        this.injector = injector;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * Reads at most two arguments and ignores any extra ones. For example, "dumpapp js exec foo()"
     * gives command exec and script foo(), so a script containing spaces must arrive as one quoted
     * argument. An empty list or an unknown command prints usage, and nextArg fails with its
     * message when the second argument is missing.
     */
    @Override
    public void dump(DumperContext dumpContext)
        throws DumpException
    {

        // For example dumpapp mydump [arg1]
        // In that example, given is [arg1]

        PrintStream writer = dumpContext.getStdout();
        List<String> argumentsList = dumpContext.getArgsAsList();
        Iterator<String> argumentsListIterator = argumentsList.iterator();

        if (0 == argumentsList.size())
        {
            writeUsage(writer);
        }
        else
        {
            String command = ArgsHelper.nextArg(argumentsListIterator, "no command argument");

            if (command.equals(CMD_EXEC))
            {
                String js = ArgsHelper.nextArg(argumentsListIterator, "no javascript to execute");
                doExecJs(js, writer);
            }
            else if (command.equals(CMD_OPEN_APP))
            {
                String appGuid = ArgsHelper.nextArg(argumentsListIterator, "no app to open");
                doOpenApp(appGuid, writer);
            }
            else
            {
                writeUsage(writer);
            }
        }
    }

    private void doOpenApp(String appGuid, PrintStream writer)
    {
        if (null == injector)
        {
            writer.println("no javascript engine active");
        }
        else
        {
            // The zero-delay setTimeout defers the navigation until the current script task
            // finishes. For id abc the script is setTimeout(function() {…navigateToApp("abc",
            // "");}, 0);.
            String js = "setTimeout(function() {" +
                        "JeeneeAndroid.navigateToApp(" +
                        "\"" + appGuid + "\"" +
                        ", " +
                        "\"" + "" + "\"" +
                        ");" +
                        "}" +
                        ", " +
                        "0" +
                        ");";
            injector.executeJavascript(js);
            writer.println("opening app: " + appGuid);
        }
    }

    private void doExecJs(String js, PrintStream writer)
    {
        if (null == injector)
        {
            writer.println("no javascript engine active");
        }
        else
        {
            // The script runs later on the UI thread, so the echo below confirms only that it was
            // sent, not that it succeeded.
            injector.executeJavascript(js);
            writer.println("executing javascript :\n" + js);
        }
    }

    private void writeUsage(PrintStream writer)
    {
        writer.println("Usage: dumpapp js <command> [command-options]");
        writer.println("Usage: dumpapp js exec <js to execute>");
        writer.println("Usage: dumpapp js open-app <appguid of app to open>");
    }
}
