package example;

/**
 * The README's example: prints a greeting a few times, so a changed and recompiled greeting() can
 * be seen while it runs under the agent.
 */
public class Hello {

  static String greeting() {
    return "Hello from the example";
  }

  public static void main(String[] args) throws InterruptedException {
    int rounds = args.length > 0 ? Integer.parseInt(args[0]) : 5;
    for (int i = 0; i < rounds; i++) {
      System.out.println(greeting());
      Thread.sleep(2000);
    }
  }
}
