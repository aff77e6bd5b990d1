package cz.talretro.net.rmi.registry;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Rozhraní registru servletů.
 * 
 *
 */
public interface Registry {

	/**
	 * Provede přidání remote objektu pod zadaným jmenem.
	 * @param name jméno servletu
	 * @param object instance servletu
	 * @throws RemoteException pokud dochazí k opětovnému bindingu instance pod dodané jmeno
	 */
    public void bind(String name, Remote object) throws RemoteException;
    
    /**
     * Dojde k opětovnému bindingu instance servletu pod dané jmeno
     * @param name jmeno servletu
     * @param object instace servletu
     * @throws RemoteException pokud dodaná instance nedědí Remote
     */
	public void rebind(String name, Remote object) throws RemoteException;
	
	/**
	 * Odstraňuje binding instance.
	 * @param name jméno facadu
	 * @throws RemoteException
	 */
	public void unbind(String name) throws RemoteException;
	public Remote lookup(String name) throws RemoteException;
	public String[] list() throws RemoteException;
}
