package com.bratefen.comboCPrmiService;

import java.rmi.Remote;
import java.rmi.RemoteException;

//Client Interface
//ClientNotifier Remote Interface
public interface ClientNotifier extends Remote {

   void notify(String msg) throws RemoteException;
}
