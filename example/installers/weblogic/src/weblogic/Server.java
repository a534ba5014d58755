package weblogic;

/** The server's main class; the WebLogic installer only checks that it is on the class path. */
public class Server {
  public static void main(String[] args) {
  }
}
