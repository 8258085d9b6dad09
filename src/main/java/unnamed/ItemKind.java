package unnamed;

/**
 * Implementers report five type codes and support reset and flush.
 */
public abstract interface ItemKind
{
  public abstract byte getTypeOne();
  public abstract byte getTypeTwo();  
  public abstract byte getTypeThree();
  public abstract byte getTypeFour();
  public abstract byte getTypeFive();

  public abstract void reset();
  public abstract void flush();
}
