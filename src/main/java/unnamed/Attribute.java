package unnamed;

/**
 * Informações primárias de um elemento
 * {T}
 */
public abstract class Attribute
{
	/**
	 * The low 7 bits are the id; the high bit is a flag.
	 */
	protected byte type;
	protected String name;

   
	public Attribute(byte type, String name)
	{
		this.type = type;
		this.name = name;
	}
   

	public final String getName()
	{
		return this.name;
	}

	public final byte getType()
	{
		// Apenas elimina o bit de maior ordem
		return (byte)(this.type & 0x7f);
	}

	public void setType(byte type)
	{
		this.type=type;
	}
   
	/**
	 * Seta o campo N (bit de maior ordem do tipo)
	 */
	protected final void applyFlag(boolean flag)
	{
		int b = flag ? -128 : 0;
		// Adding -128 to a 7-bit id sets the high bit: id 5 gives -123, that is 0x85.
		this.type = (byte)(this.getType() + b);
	}
   
	/**
	 * Valida presença do bit de maior ordem (bit-N)
	 */
	protected final boolean isFlagSet()
	{
		// Masking leaves only the sign-extended high bit, which equals -128 exactly when it is
		// set.
		if((type & ~0x7f) == -128)
		{
			return true;
		}
		else
		{
			return false;
		}   
	}
   
	public abstract void write(PacketWriter packetwriter);
	public abstract Object copy();
	public abstract int read(InputReader inputreader) throws ProtocolException;

}
