package cz.talretro.api;


/**
 * A group of quick filters of an evidence, shown above the list in the web interface.
 */
public interface EvidenceFilterGroup {
}
