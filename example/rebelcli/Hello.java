/**
 * A program to start through RebelCLI: java ... com.talnolio.javarebel.RebelCLI Hello NAME
 */
public class Hello {
  public static void main(String[] args) {
    System.out.println("Hello, " + (args.length > 0 ? args[0] : "nobody") + "! (loaded by "
        + Hello.class.getClassLoader().getClass().getName() + ")");
  }
}
