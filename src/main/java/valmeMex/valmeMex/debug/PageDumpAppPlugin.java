/*
 * Stetho dumpapp plugin named page whose one command, reload, calls a listener set by the hosting
 * activity. That listener reloads the activity's WebView on the UI thread. The plugin is a lazily
 * created singleton, so the activity and dumpapp share the same listener slot.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;

public class PageDumpAppPlugin implements DumperPlugin
{
    private static final String NAME = "page";
    private static final String CMD_RELOAD = "reload";

    private static PageDumpAppPlugin INSTANCE;

    /**
     * Holds one listener at a time; setting a new one replaces the old one.
     */
    private OnReloadCommand onReloadCommandListener;
    
    private PageDumpAppPlugin()
    {
        // singleton
    }

    public static PageDumpAppPlugin getInstance()
    {
        if (null == INSTANCE)
        {
            INSTANCE = new PageDumpAppPlugin();
        }

        return INSTANCE;
    }
    
    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext)
        throws DumpException
    {
        PrintStream writer = dumpContext.getStdout();
        List<String> argumentsList = dumpContext.getArgsAsList();
        Iterator<String> argumentsListIterator = argumentsList.iterator();

        if (0 == argumentsList.size())
        {
            writeUsage(writer);
        }
        else
        {
            String command = ArgsHelper.nextArg(argumentsListIterator, "no arg");

            if (command.equals(CMD_RELOAD))
            {
                doReload(writer);
            }
            else
            {
                writeUsage(writer);
            }
        }
    }

    /**
     * The listener is called on the dump command's thread, so the message means only that the
     * reload was requested. With no listener, the message is both logged and printed back.
     */
    private void doReload(PrintStream writer)
    {
        if (null != onReloadCommandListener)
        {
            onReloadCommandListener.onReload();
            
            writer.println("requested page reload");
        }
        else
        {
            String message = "could not do reload because no reload command listener";
            Logger.logDebug(message);

            writer.println(message);
        }
    }

    private void writeUsage(PrintStream writer)
    {
        writer.println("Usage: dumpapp page <command> [command-options]");
        writer.println("Usage: dumpapp page reload");
    }

    public interface OnReloadCommand
    {
        void onReload();
    }
    
    public void setOnReloadCommandListener(OnReloadCommand onReloadCommandListener)
    {
        this.onReloadCommandListener = onReloadCommandListener;
    }
    
    /**
     * Only clears the slot; no earlier listener is restored.
     */
    public void popReloadCommandListener()
    {
        onReloadCommandListener = null;
    }
}
