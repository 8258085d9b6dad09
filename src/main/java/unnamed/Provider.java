package unnamed;

/**
 * A service registered in the Registry under its interface name.
 */
public interface Provider
{
  String getInterfaceName();

  void handle(EventListener listener);
}
