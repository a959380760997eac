package pcms2.repository;

import java.util.Arrays;

import pcms2.framework.SignalledException;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobSnapshot;

/**
 * Job snapshot. Contains selected job flags and properties
 * values.
 */
public final class Image implements JobImage {
    /**
     * Builds image of the job.
     *
     * @param template template of flags and properties being desired
     *        to have at the image.
     * @param job job being shooted
     */
    public Image(final Template template, final Job job) {
        this.template = template;
        this.id = job.getId();

        final int flagsSize = template.flagsNames.length;
        final int propertiesSize = template.propertiesNames.length;

        // The byte array carries flag bits by flag index and the property-modified bit by property
        // index. It is sized to the larger count, e.g. 2 flags and 5 properties give 5 bytes.
        this.flags = new byte[Math.max(flagsSize, propertiesSize)];
        this.properties = new Object[propertiesSize];
        this.flagsRevisions = new int[flagsSize];
        this.propertiesRevisions = new int[propertiesSize];

        // Values and revisions are read under the job lock, so they form one consistent snapshot
        // that isUptodate can compare against later.
        synchronized(job) {
            int index = 0;

            for(index=0; index < flagsSize; ++index) {
                final int repositoryIndex = template.flagsIndexes[index];
                this.flagsRevisions[index] = job
                    .getFlagRevision(repositoryIndex);
                // Bytes start at zero, so only the value bit for a true flag needs setting, and no
                // modified bit is set yet.
                if (job.getFlag(repositoryIndex))
                    this.flags[index] |= FLAG_VALUE_MASK;
            }

            for(index=0; index < propertiesSize; ++index) {
                final int repositoryIndex = template.propertiesIndexes[index];
                this.propertiesRevisions[index] = job
                    .getPropertyRevision(repositoryIndex);
                this.properties[index] = job.getProperty(repositoryIndex);
            }
        }
    }

    private final String id;
    public String getId() {
        return this.id;
    }

    /**
     * Applies the image to the job.
     * Checks specified job before apply and does nothing
     * if job was modified since the image was built.
     *
     * @param job job to be modified
     *
     * @return <code>true</code> if image applied successfully,
     *                <code>false</code> if job was modified.
     * @throws SignalledException if job is signalled
     */
    public boolean apply(final Job job) throws SignalledException {
        // The revision check and the writes run under one job lock, so no other change can slip in
        // between them.
        synchronized(job) {
            if (!isUptodate(job)) return false;

            // Only entries whose modified bit was set through setFlag/setProperty are written
            // back; untouched ones keep the job's current values.
            job.startModification();
            for(int index=0; index < this.template.flagsNames.length; ++index)
                if ((this.flags[index] & FLAG_MODIFIED_MASK) != 0)
                    job.setFlag(this.template.flagsIndexes[index],
                        (this.flags[index] & FLAG_VALUE_MASK) != 0);
            for(int index=0; index < this.template.propertiesNames.length;
                    ++index)
                if ((this.flags[index] & PROPERTY_MODIFIED_MASK) != 0)
                    job.setProperty(this.template.propertiesIndexes[index],
                        this.properties[index]);
            job.commit();

            return true;
        }
    }

    /**
     * Shared empty array for a null names argument; with no entries it is never changed by
     * sorting.
     */
    private static final String[] ZERO_STRINGS = new String[0];

    /**
     * Flags and properties setup to be filled into image.
     */
    public static final class Template {
        /**
         * Creates new template instance.
         *
         * @param repository instance of the repository being working with.
         * @param flags valid flags names to be provided in image values.
         * @param properties valid properties names to be provided
         *        in iamge values.
         */
        public Template(final Repository repository,
            String[] flags, String[] properties) {
            // first reindex all flags names

            if (flags == null) flags = ZERO_STRINGS;
            // Flag names are copied before sorting, so the caller's order is kept for flags.
            this.flagsNames = new String[flags.length];
            System.arraycopy(flags, 0, this.flagsNames, 0, flags.length);
            // Names must be sorted before the index arrays are built. Image finds names with
            // binarySearch, and position i in names and indexes must refer to the same entry.
            Arrays.sort(this.flagsNames);

            this.flagsIndexes = new int[this.flagsNames.length];
            for(int index=0; index < this.flagsNames.length; ++index)
                this.flagsIndexes[index] = repository
                    .getFlagIndex(this.flagsNames[index]);

            // then reindex all propertes names

            // Copied before sorting too, so the caller's array is left as it was.
            this.propertiesNames = properties == null ? ZERO_STRINGS : properties.clone();
            // The sort order is what binarySearch in Image relies on.
            Arrays.sort(this.propertiesNames);

            this.propertiesIndexes = new int[this.propertiesNames.length];
            for(int index=0; index < this.propertiesNames.length; ++index)
                this.propertiesIndexes[index] = repository
                    .getPropertyIndex(this.propertiesNames[index]);
        }


        /**
         * Debug form lists pairs of repository index and name in image order.
         */
        public String toString() {
            final StringBuffer text = new StringBuffer();
            text.append("ImageTemplate@")
                .append(Integer.toHexString(hashCode()))
                .append("{flags idx/name:");
            for(int index=0; index < this.flagsIndexes.length; ++index)
                text.append(' ')
                    .append(this.flagsIndexes[index])
                    .append('/')
                    .append(this.flagsNames[index]);
            text.append("; properties idx/name:");
            for(int index=0; index < this.propertiesIndexes.length; ++index)
                text.append(' ')
                    .append(this.propertiesIndexes[index])
                    .append('/')
                    .append(this.propertiesNames[index]);
            text.append('}');

            return new String(text);
        }


        /**
         * Flags mappings from image indexes to repository indexes.
         */
        private final int flagsIndexes[];

        /**
         * Flags names assigned to image indexes.  This array is used
         * for image users which refer flags setup through its names instead
         * of indexes.
         */
        private final String[] flagsNames;

        /**
         * List of indexes of job properties to be included in job image.
         */
        private final int propertiesIndexes[];

        /**
         * Properties names assigned to image indexes.  This array is used
         * for image users referring properties through its names instead of
         * indexes.
         */
        private final String[] propertiesNames;
    }


    /**
     * Debug form: per flag value/modified/revision, and per property value/modified/revision.
     */
    public String toString() {
        final StringBuffer text = new StringBuffer();

        text.append("JobImage@")
            .append(Integer.toHexString(hashCode()))
            .append("{")
            .append(this.id);

        text.append("; flags val/mod/rev:");
        for(int index=0; index < this.flagsRevisions.length; ++index)
            text.append(' ')
                .append((this.flags[index] & FLAG_VALUE_MASK) != 0)
                .append('/')
                .append((this.flags[index] & FLAG_MODIFIED_MASK) != 0)
                .append('/')
                .append(this.flagsRevisions[index]);
        text.append("; properties val/mod/rev:");
        for(int index=0; index < this.propertiesRevisions.length; ++index)
            text.append(' ')
                .append(this.properties[index])
                .append('/')
                .append((this.flags[index] & PROPERTY_MODIFIED_MASK) != 0)
                .append('/')
                .append(this.propertiesRevisions[index]);

        text.append('}');

        return new String(text);
    }


    /**
     * A negative binarySearch result means the name is absent. The result is the image index, not
     * the repository index.
     */
    private final int getFlagIndex(final String name)
        throws JobSnapshot.NoSuchFlagException {
        final int index = Arrays.binarySearch(this.template.flagsNames, name);
        if (index < 0)
            throw new JobSnapshot.NoSuchFlagException("Flag \""
                +name+"\" is not in the image");
        return index;
    }

    public boolean getFlag(final String name)
        throws JobSnapshot.NoSuchFlagException {
        return (this.flags[getFlagIndex(name)] & FLAG_VALUE_MASK) != 0;
    }

    public void setFlag(final String name, final boolean value)
	    throws JobSnapshot.NoSuchFlagException {
        final int index = getFlagIndex(name);
        if (value) this.flags[index] |= FLAG_VALUE_MASK;
        else this.flags[index] &= ~FLAG_VALUE_MASK;
        // The modified bit stays set even when the value is restored, so apply writes the flag
        // anyway.
        this.flags[index] |= FLAG_MODIFIED_MASK;
    }

    private final int getPropertyIndex(final String name)
        throws JobSnapshot.NoSuchPropertyException {
        final int index = Arrays
            .binarySearch(this.template.propertiesNames, name);
        if (index < 0)
            throw new JobSnapshot.NoSuchPropertyException("Property \""
                +name+"\" is not in the image");
        return index;
    }

    public Object getProperty(final String name)
        throws JobSnapshot.NoSuchPropertyException {
        return this.properties[getPropertyIndex(name)];
    }

    public void setProperty(final String name, final Object value)
        throws JobSnapshot.NoSuchPropertyException {
        final int index = getPropertyIndex(name);
        this.properties[index] = value;
        // The bit shares the byte at this property's index with any flag at the same index;
        // distinct masks keep them apart.
        this.flags[index] |= PROPERTY_MODIFIED_MASK;
    }

    /**
     * Template of flags and properties captured by the image.
     */
    private final Template template;

    /**
     * Revisions of flags.
     */
    private final int[] flagsRevisions;

    /**
     * Per-index bits holding flag values and flag/property modification marks.
     */
    private final byte[] flags;
    /**
     * Bit is set iflag value is true.
     */
    private static final byte FLAG_VALUE_MASK = 0x01;
    /**
     * Bit is unset on image creation and set when flag is changed.
     */
    private static final byte FLAG_MODIFIED_MASK = 0x02;
    /**
     * Bit is unset on image creation and set when property is changed.
     */
    private static final byte PROPERTY_MODIFIED_MASK = 0x04;

    /**
     * Values of the job properties included in the image.
     */
    private final Object[] properties;

    /**
     * Revisions of all properties.
     */
    private final int[] propertiesRevisions;

     /**
      * Checks whether the job was not modified since the image was built.
      *
      * @param job job to be checked
      *
      * @return <code>true</code> if all flag and property revisions match,
      *                <code>false</code> if job was modified.
      */
     public boolean isUptodate(final Job job) {
         // check up all flags

         for(int index=0; index < this.template.flagsNames.length; ++index)
             if (job.getFlagRevision(this.template.flagsIndexes[index])
                 != this.flagsRevisions[index])
                 return false;

         // check up all properties

         for(int index=0; index < this.template.propertiesNames.length;
             ++index)
             if (job.getPropertyRevision(this.template.propertiesIndexes[index])
                 != this.propertiesRevisions[index])
                 return false;

         // A revision equal to the one captured means unchanged. An empty template is always up to
         // date.
         return true;
     }
}
