/*
 * Gives access to an implementing object's TxManager.
 */
package cz.talretro.net.server.database;

import cz.talretro.util.jdbc.TxManager;

public interface HasTxManager {

    TxManager getTxManager();
}
