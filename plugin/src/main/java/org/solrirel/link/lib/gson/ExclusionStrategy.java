package org.solrirel.link.lib.gson;

/**
 * A strategy definition that is used to decide whether a field or class should be serialized or deserialized as part
 * of the JSON output/input.
 */
public interface ExclusionStrategy {

    /**
     * Determines whether the field should be skipped from serialization/deserialization.
     *
     * @param f the field object that is under test
     * @return true if the field should be ignored; otherwise false
     */
    public boolean shouldSkipField(FieldAttributes f);

    /**
     * Determines whether the class should be skipped from serialization/deserialization.
     *
     * @param clazz the class object that is under test
     * @return true if the class should be ignored; otherwise false
     */
    public boolean shouldSkipClass(Class<?> clazz);
}
