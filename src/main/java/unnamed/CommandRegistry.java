/*
 * Frames lists of protocol nodes as a run of serialized nodes ended by a -1 byte. Reading maps
 * each id byte to a prototype in a static table, creates a fresh node from it and lets that node
 * parse its own fields. Writing serializes nodes in order and appends the terminator. Ids must be
 * registered before readAll meets them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CommandRegistry
{
	
	private static Hashtable registry = new Hashtable();
	private Vector commands = new Vector();
	
	
	public final void clear()
	{
		this.commands = new Vector();
	}
	
	public final void add(ProtocolNode protocolnode)
	{
		this.commands.addElement(protocolnode);
	}
	
	public static ProtocolNode[] readAll(InputReader reader)
	{
		// Lê comandos até o byte -1 que indica fim da estrutura
		try
		{
			Vector vector = new Vector();
			try
			{
				// Obtém objeto referente ao comando identificado por id
				for(byte id = reader.readByte(); 
					id != -1; 
					id = reader.readByte())
				{
					ProtocolNode prototype;
					if(
					(prototype = (ProtocolNode)registry.get(new Byte(id)))
					==  null) 
					{
						throw new ProtocolException(
							"Indentificação de comando inválido."); 
					}
					ProtocolNode node = (ProtocolNode)prototype.newInstance();
					node.parse(reader);
					vector.addElement(node);
				}
			}
			catch(ProtocolException protocolexception)
			{
				protocolexception.printStackTrace();
				throw protocolexception;
			}
			
			int size = vector.size();
			ProtocolNode aprotocolnode[] = new ProtocolNode[size];
			Enumeration enumeration = vector.elements();
			int j = 0;
			
			for(; enumeration.hasMoreElements(); 
				aprotocolnode[j++] = (ProtocolNode)enumeration.nextElement());
				
			return aprotocolnode;
		}
		catch(Throwable throwable)
		{
			// Passes any caught throwable on unchanged, checked ones included, without a throws
			// clause.
			throw rethrow(throwable);
		}

	}

	public final void writeAll(PacketWriter packetwriter)
	{
		Enumeration enumeration = commands.elements();
		writeAll(enumeration, packetwriter);
		// Because the queue is emptied after writing, a second call writes only the -1 terminator.
		clear();
	}

	public static void writeAll(Enumeration enumeration, 
							    PacketWriter packetwriter)
	{
		// Escreve todos os comandos da enumeração e, em seguida, o 
		// byte -1 que indica fim da estrutura de comandos.

		while(enumeration.hasMoreElements())
		{
			ProtocolNode protocolnode = 
				(ProtocolNode)enumeration.nextElement();
			protocolnode.serialize(packetwriter);
		}
		
		packetwriter.writeByte((byte) -1);
	}

	public static void register(ProtocolNode protocolnode)
	{
		// The first node registered for an id wins, and later nodes with the same id are ignored.
		if(registry.get(new Byte(protocolnode.getTypeId())) == null)
		{
			registry.put(new Byte(protocolnode.getTypeId()), protocolnode);
		}
	}

	// Propaga a exceção sem declará-la na assinatura
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
