package cz.talretro.api;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Result of generating auxiliary documents for unpaid documents after due date.
 */
public interface GenerovaniPomDoklPoSplatnosti {

	/** @return generated documents: id and evidence of each */
	List<Pair<Integer, EvidenceType>> getVygenerovanoIds();
}
