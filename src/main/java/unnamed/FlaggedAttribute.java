package unnamed;

/**
 * Atributo com flag que indica presença de dados
 */
public final class FlaggedAttribute extends Attribute
{
	
	/*
	 * Indica presença ou não de dados para o atributo.
	 */
	private boolean flag;
	
	 
	public FlaggedAttribute(byte type, String name)
	{
		super(type, name);
	}

	public final void setType(byte type)
	{
		super.setType(type);
		// Picks up the presence flag from the high bit of the new type.
		this.flag = super.isFlagSet();
	}
	
	public final void write(PacketWriter pw)
	{
		// Bit 7 = 1 se o campo está presente
		super.applyFlag(this.flag);
		
		// Escreve o byte do tipo com o bit N
		pw.writeByte(this.type);
	}

   
	public final boolean isFlag()
	{
		return this.flag;
	}

	public final void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public final Object copy()
	{
		// The copy keeps type and name; its flag starts false.
		return new FlaggedAttribute(this.type, this.name);
	}
	
	/**
	 * Apenas define flag igual a 1 se N campo está presente
	 */ 
	public final int read(InputReader ir)
	{
		// Consumes no input. The flag comes only from the type's high bit.
		this.flag = super.isFlagSet();
		return 0;
	}

}
