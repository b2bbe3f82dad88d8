/**
 * Pairs a name with an integer; the key argument is not kept.
 */
public final class NameValue
{
  public String name;
  public int value;

  public NameValue(String key, String name, int value)
  {
    this.name = name;
    this.value = value;
  }
}
