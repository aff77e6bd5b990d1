package cz.talretro.vo;

/**
 * Marks an object that is serialized as a whole response: to XML by JAXB from its own class, to
 * JSON under the root key "talretro".
 */
public interface TalretroWrapper {
}
