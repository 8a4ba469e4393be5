// Stand-in for the client application that the updater starts; not the client itself.
// It writes one line to stderr, naming the jar it runs from and its maximum heap, and exits 0.
public class Client
{
    public static void main(String[] args)
    {
        String jar = Client.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        System.err.println("Client running from " + jar + " with max heap " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "m");
    }
}
