package com.mirabex.tunekast3.modules;

/**
 * The module ApplicationModuleFactory hands back for a module that is off or can't be made. It
 * implements no module extension, so every helper sees it as "module not used", and its hooks do
 * nothing.
 */
public class EmptyModule extends ApplicationModule {

    @Override
    public String getName() {
        // This is its own name, not the one that was asked for, so it can be told apart from a
        // real module.
        return MODULE_EMPTY;
    }
}
