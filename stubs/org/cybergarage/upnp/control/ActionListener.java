package org.cybergarage.upnp.control;

import org.cybergarage.upnp.Action;

/**
 * Replacement for CyberLink for Java's listener (not served by any registry here): hears the
 * actions that a device of this program receives.
 */
public interface ActionListener {

    boolean actionControlReceived(Action action);
}
