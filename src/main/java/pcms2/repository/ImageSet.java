/*
 * Tracks which Image objects are in use, so one image cannot be added twice and only added images
 * can be removed; Image does not override equals, so membership is by object identity.
 */
package pcms2.repository;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pcms2.framework.NestingRuntimeException;
import pcms2.framework.util.Localizer;
import pcms2.services.repository.IllegalImageException;
import pcms2.services.repository.JobImage;

public final class ImageSet extends Localizer {
    public void add(final Image image) {
        if (! this.images.add(image)) {
            // A duplicate add is reported unchecked, with the image id in the message.
            throw new NestingRuntimeException(message("multiple.use",
                    image.getId()));
        }
    }

    public void remove(final JobImage image) throws IllegalImageException {
        // Removing an image not in the set fails with IllegalImageException.
        if (! this.images.remove(image)) {
            throw new IllegalImageException(message("illegal.image",
                    image.getId()));
        }
    }

    public Iterator iterator() {
        return this.images.iterator();
    }

    /**
     * A HashSet, so iterator order is unspecified.
     */
    private final Set images = new HashSet();
}
