/*
 * Entry point: it pulls an optional core-count option out of the arguments and sizes the global
 * job manager with it. It then lists the tools on help, or dispatches the first argument to init
 * or to the named tool. Tools get a Configuration rooted at the working directory together with
 * the remaining arguments, and the job manager is shut down in the finally block.
 */
package de.cydaria.bioinf.fingerid.cli;

import de.cydaria.bioinf.ChemistryBase.jobs.SiriusJobs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Main {

    public static void main(String[] args) {
        // The default is two thirds of the processors rounded down, but at least one: 8 processors
        // give 5, and 1 processor gives 1.
        int cores = Math.max(1,(int)Math.round(Math.floor(Runtime.getRuntime().availableProcessors()*2/3.0)));
        for (int i=0; i < args.length; ++i) {
            if (args[i].startsWith("--core")) {
                // Handles both "--cores=4" and a value in the next argument; only the first such
                // option is used, and its consumed slots are nulled and filtered out below.
                final String[] pts = args[i].split("[= ]");
                if (pts.length > 1) {
                    cores = Integer.parseInt(pts[1]);
                    args[i] = null;
                } else {
                    cores = Integer.parseInt(args[i+1]);
                    args[i+1] = null;
                    args[i] = null;
                }
                break;
            }
        }
        final List<String> args2 = new ArrayList<>();
        for (String arg : args)
            if (arg != null)
                args2.add(arg);

        args = args2.toArray(new String[args2.size()]);
        
        SiriusJobs.setGlobalJobManager(cores);
        final ToolSet tools = new ToolSet();
        // Matches "help" with any number of leading dashes.
        if (args.length==0 || args[0].matches("-*help")) {
            System.out.println("Possible commands are ...");
            for (CliTool cliTool : tools.getTools()) {
                System.out.println(cliTool.getName() + ": " + cliTool.getDescription());
            }
        } else {
            try {
                final String cmd = args[0];
                final String[] subargs = new String[args.length-1];
                System.arraycopy(args, 1, subargs, 0, subargs.length);
                if (cmd.equalsIgnoreCase("init")) {
                    Initializer.main(subargs);
                } else {
                    Configuration config = new Configuration(new File("."));
                    config.args = subargs;

                    CliTool tool = tools.getByName(cmd);
                    tool.run(tools, config, new SimpleOutputReporter());
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                System.exit(1);
            } finally {
                try {
                    SiriusJobs.getGlobalJobManager().shutdown();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
