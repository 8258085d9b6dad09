/*
 * Component provider whose primary step only calls FilesInterface.register(). Neither create
 * method returns a Component.
 */
package morange.component.files;

import unnamed.Component;
import unnamed.ComponentProvider;
import unnamed.FilesInterface;

/**
 * The files component: registers FilesInterface.
 */
public class I implements ComponentProvider {
    public Component createPrimary() {
        FilesInterface.register();
        return null;
    }

    public Component createSecondary() {
        return null;
    }
}
