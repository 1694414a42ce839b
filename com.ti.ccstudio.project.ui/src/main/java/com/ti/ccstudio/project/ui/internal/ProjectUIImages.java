package com.ti.ccstudio.project.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;

/**
 * ProjectUIImages is the image registry for this plugin.
 */
public class ProjectUIImages {

    /**
     * The constants for position of an overlayed icon relative to the base image.
     *
     */
    public enum OverlayPosition {
        /**
         * Align overlayed icon to the upper left corner of the base image.
         */
        TOP_LEFT,
        /**
         * Align overlayed icon to the upper right corner of the base image.
         */
        TOP_RIGHT,
        /**
         * Align overlayed icon to the lower left corner of the base image.
         */
        BOTTOM_LEFT,
        /**
         * Align overlayed icon to the lower right corner of the base image.
         */
        BOTTOM_RIGHT
    }

    /**
     * The constant for wizard banner.
     *
     */
    public static final String BAN__NEW_PROJ = "icons/wizban/new_ccs_project_wiz.png";
    /**
     * The constant for wizard banner
     *
     */
    public static final String BAN__IMPORT_PROJ = "icons/wizban/import_ccs_project_wiz.png";
    /**
     * The constant for image
     *
     */
    public static final String IMG__DEVICE_FAMILY = "icons/obj16/deviceFamily.gif";
    /**
     * The constant for image
     *
     */
    public static final String IMG__TEMPLATE_GROUP = "icons/obj16/template_group.gif";
    /**
     * The constant for image
     *
     */
    public static final String IMG__PROJECT_TEMPLATE = "icons/obj16/project_template.gif";
    /**
     * The constant for image
     *
     */
    public static final String IMG__PROJECT = "icons/obj16/project.gif"; //$NON-NLS-1$
    /**
     * The constant for image
     *
     */
    public static final String IMG__PROJECT_GREYED = "icons/obj16/project_greyed.gif"; //$NON-NLS-1$
    /**
     * The constant for image
     *
     */
    public static final String IMG__NEW_PROJECT = "icons/obj16/new_project.gif"; //$NON-NLS-1$
    /**
     * The constant for image
     *
     */
    public static final String IMG__CONFIGURATION = "icons/obj16/configuration.gif";
    /**
     * The constant for image overlay.
     *
     */
    public static final String OVR__ERROR = "icons/ovr16/error_ovr.gif";
    /**
     * The constant for image overlay.
     *
     */
    public static final String OVR__WARNING = "icons/ovr16/warning_ovr.gif";
    /**
     * The constant for image overlay.
     *
     */
    public static final String OVR__INFO = "icons/ovr16/info_ovr.gif";

    /**
     * This descriptor draws an overlay icon onto a corner of a base image. The size is always the
     * base image's size.
     */
    private static class OverlayImageDescriptor extends CompositeImageDescriptor {

        private Image base;
        private Image overlay;
        private OverlayPosition position;
        private Point size;
        private int hashCode;

        public OverlayImageDescriptor(Image base, Image overlay, OverlayPosition position) {
            this.base = base;
            this.overlay = overlay;
            this.position = position;
            this.size = new Point(base.getImageData().width, base.getImageData().height);
            // The hash is computed once so the descriptor can serve as a HashMap key in
            // descriptorsToKeys.
            this.hashCode = base.hashCode() ^ overlay.hashCode();
        }

        /*
         * @see org.eclipse.jface.resource.CompositeImageDescriptor#hashCode()
         */
        @Override
        public int hashCode() {
            return this.hashCode;
        }

        /*
         * @see org.eclipse.jface.resource.CompositeImageDescriptor#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            OverlayImageDescriptor other = (OverlayImageDescriptor) obj;
            if (!base.equals(other.base) || !overlay.equals(other.overlay) || position != other.position) {
                return false;
            }
            return true;
        }

        /*
         * @see org.eclipse.jface.resource.CompositeImageDescriptor#getSize()
         */
        protected Point getSize() {
            return this.size;
        }

        /*
         * @see org.eclipse.jface.resource.CompositeImageDescriptor#drawCompositeImage(int, int)
         */
        protected void drawCompositeImage(int width, int height) {
            // The base is drawn first so the overlay paints on top of it.
            drawImage(this.base.getImageData(), 0, 0);
            if (position == OverlayPosition.TOP_LEFT) {
                drawImage(overlay.getImageData(), 0, 0);
            } else if (position == OverlayPosition.TOP_RIGHT) {
                drawImage(overlay.getImageData(), size.x - overlay.getImageData().width, 0);
            } else if (position == OverlayPosition.BOTTOM_LEFT) {
                drawImage(overlay.getImageData(), 0, size.y - overlay.getImageData().height);
            } else if (position == OverlayPosition.BOTTOM_RIGHT) {
                // Example: for a 16x16 base and a 7x8 overlay, the overlay lands at (9, 8).
                drawImage(overlay.getImageData(), size.x - overlay.getImageData().width, size.y
                        - overlay.getImageData().height);
            }
        }
    }

    /**
     * The registry is bound to the workbench display when the class loads, so a running workbench
     * is needed before first use.
     */
    private static ImageRegistry registry = new ImageRegistry(PlatformUI.getWorkbench().getDisplay());

    /**
     * Equal compositions map to one generated key, so each composite image is built only once.
     */
    private static Map<ImageDescriptor, String> descriptorsToKeys = new HashMap<ImageDescriptor, String>();

    /**
     * The counter yields registry keys "0", "1", and so on for composite images.
     */
    private static Integer dynamicKey = 0;

    private ProjectUIImages() {
    }

    /**
     * Get descriptor.
     *
     * @param filePath
     *            file path.
     * @return descriptor
     */
    public static ImageDescriptor getImageDescriptor(String filePath) {
        return ProjectUIPlugin.getImageDescriptor(filePath);
    }

    /**
     * Retrieve an image from the registry. If the image isn't currently loaded, it will be loaded
     * and then stored into the registry.
     *
     * @param imageId
     *            the unique ID of the image to retrieve
     * @return the Image that is stored for the given ID
     */
    public static Image getImage(String imageId) {
        Image image = registry.get(imageId);
        if (null == image) {
            // the image isn't loaded, load it and store it into the registry
            image = ProjectUIPlugin.getImageDescriptor(imageId).createImage();
            // The registry owns the stored image. Callers must not dispose it.
            registry.put(imageId, image);
        }
        return image;
    }

    /**
     * Retrieve an image from the registry who is composed of a 'base' image and an overlaid icon.
     * If the image isn't currently loaded, it will be loaded and then stored into the registry.
     *
     * @param base
     *            the largest image to render.
     * @param overlay
     *            the ID of the image that will be overlaid atop the base image. The lower left
     *            corner of the overlay icon will be aligned to the lower left corner of base
     *            image.
     * @return the Image that is stored for the given ID
     */
    public static Image getImageWithOverlay(Image base, String overlay) {
        // Defaults to the lower left corner.
        return getImageWithOverlay(base, overlay, OverlayPosition.BOTTOM_LEFT);
    }

    /**
     * Retrieve an image from the registry who is composed of a 'base image and an overlaid icon. If
     * the image isn't currently loaded, it will be loaded and then stored into the registry.
     *
     * @param base
     *            the largest image to render.
     * @param overlay
     *            the ID of the image that will be overlaid atop the base image.
     * @param position
     *            the position of the overlay relative to the base image.
     * @return the Image that is stored for the given ID
     */
    public static Image getImageWithOverlay(Image base, String overlay, OverlayPosition position) {

        // A fresh descriptor is built on every call and used only as a lookup key. The overlay
        // image is loaded through the registry.
        ImageDescriptor composedID = new OverlayImageDescriptor(base, getImage(overlay), position);
        String key = descriptorsToKeys.get(composedID);
        if (null == key) {
            // the image isn't loaded, load it and store it into the registry
            descriptorsToKeys.put(composedID, key = (dynamicKey++).toString());
            // Storing the descriptor defers image creation until the first get.
            registry.put(key, composedID);
        }
        return registry.get(key);
    }

}
