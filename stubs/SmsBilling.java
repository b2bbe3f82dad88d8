// Stand-in for the operator's SMS billing, which a phone reaches by text message and these machines
// cannot. It keeps the last charge request and answers unpaid (1); only a test's own call makes it
// answer paid (0).
public final class SmsBilling
{
  static String lastRequest;
  private static boolean paid;

  static void answerPaid(boolean answer)
  {
    paid = answer;
  }

  public static int send(String request)
  {
    lastRequest = request;
    return paid ? 0 : 1;
  }
}
