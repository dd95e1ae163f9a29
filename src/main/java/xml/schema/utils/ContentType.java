/*
 * Kind of model group holding an element's child particles.
 */
package xml.schema.utils;

public enum ContentType {
    SEQUENCE, CHOICE, ALL
}
