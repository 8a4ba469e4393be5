package updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.JOptionPane;

public class Main {
    /**
     * This class is for handling auto-updates for the OpenREP client application.
     */
    
    static class Update
    {
        public String GetPath()
        {
            // Find path to current jar file
            URL dir = getClass().getProtectionDomain().getCodeSource().getLocation();
            String install_directory = ConvertURLToPath(dir);

            // Strip off current jar filename
            install_directory = ExtractFilePath(install_directory);
            
            return install_directory;
        }
    } //end class

    public static String ExtractFilePath(String filename)
    {
        // Start at end of filename string and iterate back until a valid directory path is found
        String temps = filename;
        while (true)
        {
            File f = new File(temps);
            if (f.isDirectory()) break;
            // String directory doesn't exists, snip back one directory
            temps = temps.substring(0, temps.lastIndexOf(String.valueOf(File.separatorChar),temps.length() - 1));
        }

        // Ensure directory separator at end
        if (temps.charAt(temps.length() -1) != File.separatorChar)
            return temps + File.separatorChar;
        else
            return temps;
    }

    public static String ConvertURLToPath(URL url_path)
    {
        try
        {
            File f = new File(url_path.toURI());
            return f.getAbsolutePath();
        }
        catch (Exception e)
        {
            // Null is passed on to ExtractFilePath, which then throws on the first File
            // constructor, so a bad location ends in the launch step with path still null.
            return null;
        }
    }

    public static boolean CopyBinaryFile(String src, String dst)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            System.out.println("Copying file: " + src + " -> " + dst);
            in = new FileInputStream(new File(src));

            // Assumes dst contains a separator; parent folders are created so nested update files
            // reach new subdirectories.
            String dir = dst.substring(0, dst.lastIndexOf(File.separatorChar));
            new File(dir).mkdirs();


            out = new FileOutputStream(new File(dst));

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; 0 is not expected for a file with a non-empty
            // buffer.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            // Delete the original update file after copying
            File f = new File(src);
            // The update file is removed only after both streams close, so a failed copy leaves it
            // in updates for the next run.
            f.delete();

            return true;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage() + " src");
            // Close what a failed read or write left open.
            try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception ce) {}
            return false;
        }
    }

    public static int CopyFiles(String from_dir, String to_dir)
    {
        int errors = 0;  // count the number of file copies that fail

        File f = new File(from_dir);
        boolean found = false;

        // Copy the list of files - needed because copy should separate the iteration of a list
        String[] file_names = new String[ f.listFiles().length ];
        for (int x = 0; x < f.listFiles().length; x++)
        {
            try
            {
                // Names are snapshotted before copying, since each copy deletes its source and
                // would change what listFiles returns.
                file_names[x] = f.listFiles()[x].getCanonicalPath();
            }
            catch(Exception e)
            {
                return -1;
            }
        }

        for (int x = 0; x < file_names.length; x++)
        {
            try
            {
                // Compile source and destination filenames
                String from_file = file_names[x];
                // The suffix is taken by length, not by searching: the prefix skipped is to_dir +
                // "updates" + separator, so this only works when from_dir lives under
                // to_dir/updates and paths are canonical. Example: to_dir "/app/" and file
                // "/app/updates/lib/a.jar" skip 13 characters and give "/app/lib/a.jar".
                String to_file = to_dir + from_file.substring((to_dir + "updates").length() + 1);

                // If is directory, call recursively. If is file, copy binary data.
                if ((new File(from_file)).isDirectory())
                {
                    // Subdirectories are passed to_dir unchanged because the destination is
                    // rebuilt from the full canonical path, not from the relative depth.
                    int sub_errors = CopyFiles(from_file, to_dir);
                    if (sub_errors == -1)
                        return -1;
                    if (sub_errors >= 0)
                    {
                        errors += sub_errors;
                        found = true;
                    }
                }
                else
                {
                    // A failed copy counts as found too, so failures alone still reach main's
                    // error report.
                    if (!CopyBinaryFile(from_file, to_file))
                        errors++;
                    found = true;
                }
            }
            catch (Exception e)
            {
                return -1;
            }
        }

        // -2 means no update file was found, which main treats as "no updates"; an empty updates
        // folder, or one holding only empty folders, lands here.
        if (found) return errors; else return -2;
    }

    public static void main(String[] args)
    {
        String path = null;
        try
        {
            Update u = new Update();
            path = u.GetPath();
            File f = new File(u.GetPath() + "updates");
            if (f.exists())
            {
                // Copy updates to installation directory.
                int errors = CopyFiles(u.GetPath() + "updates", u.GetPath());
                // 0 is full success, -1 a general failure, -2 no update files found, and any positive
                // value a count of failed copies.
                if (errors == 0)
                {
                    JOptionPane.showMessageDialog(null, "The updates were performed successfully");
                    System.out.println("The updates were performed successfully");
                }
                else if (errors == -1)
                {
                    JOptionPane.showMessageDialog(null, "There was a general error while performing the update. The updating process has failed.");
                    System.out.println("There was a general error while performing the update. The updating process has failed.");
                }
                else if (errors == -2)
                {
                    // There were no updates to be run.
                }
                else
                {
                    JOptionPane.showMessageDialog(null, "There was an error while performing the update. " + errors + " files could not have been updated.");
                    System.out.println("There was an error while performing the update. " + errors + " files could not have been updated.");
                }
            }
            else
            {
                System.out.println("There were no updates to be installed.");
            }
        }
        finally
        {
            // Launch either launcher.exe or OpenRep.jar
            try{
                // Runs in finally so the client is launched whether or not updating succeeded or
                // threw.
                File temp = new File(path + "launcher.exe");
                if (temp.exists())
                {
                    Runtime.getRuntime().exec(new String[]{path + "launcher.exe"});
                }
                else
                {
                    // Launch OpenRep.jar directly
                    System.out.println("java -jar -Xmx700m -Xms700m " + path + "OpenRep.jar");
                    String [] cmd = {"java", "-jar", "-Xmx700m", "-Xms700m", path + "OpenRep.jar"};
                    Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

                    // Browse OpenRep error stream, if an error occurred
                    InputStream stderr = p.getErrorStream();
                    InputStreamReader isr = new InputStreamReader(stderr);
                    BufferedReader br = new BufferedReader(isr);
                    String line = null;
                    System.out.println("<ERROR>");
                    // stderr is drained until the child closes it, so the updater stays alive for
                    // the whole client session; stdout is discarded so the client never blocks on it.
                    while ( (line = br.readLine()) != null)
                      System.out.println(line);
                    System.out.println("</ERROR>");

                    p.waitFor();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
