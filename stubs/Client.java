// Stand-in for the client application that the updater starts; not the client itself.
// It writes CLIENT_STDOUT_LINES lines to stdout (none when unset), then one line to stderr, naming
// the jar it runs from and its maximum heap, and exits 0.
public class Client
{
    public static void main(String[] args)
    {
        int lines = Integer.parseInt(System.getenv().getOrDefault("CLIENT_STDOUT_LINES", "0"));
        for (int i = 1; i <= lines; i++)
            System.out.println("Client output line " + i);
        String jar = Client.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        System.err.println("Client running from " + jar + " with max heap " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "m");
    }
}
