package com.valmelia.hap;

/**
 * Its name is the action with which MEHA apps bind to {@link HapService}.
 */
public interface IHandsetApplicationProxy {
}
