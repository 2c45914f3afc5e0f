package com.hp.ixretia.policy.policyreport;

import com.hp.ixretia.annotation.NotNull;

import java.io.InputStream;

/**
 * The string and stream methods handle the same two selector kinds. Deserializing yields a
 * SourceSelector with exactly one of its selectors set.
 */
public interface SourceSelectorSerializer {
    /**
     * Produce string representation of the SourceSelector object.
     *
     * @param source the source selector object
     * @return the string representation of the object
     */
    @NotNull
    String serialize(@NotNull SourceSelector source);

    /**
     * Produce the Source selector from its string representation.
     *
     * @param serializedForm string representation of the object
     * @return the SourceSelector object
     */
    @NotNull
    SourceSelector deserialize(@NotNull String serializedForm);

       /**
     * Produce stream representation of the SourceSelector object.
     *
     * @param source the source selector object
     * @return the stream representation
     */
    @NotNull
    InputStream serializeToStream(@NotNull SourceSelector source);

    /**
     * Produce the Source selector from its stream representation.
     *
     * @param serializedForm stream representation of the object
     * @return the SourceSelector object
     */
    @NotNull
    SourceSelector deserializeFromStream(@NotNull InputStream serializedForm);
}
