package app.halo.ui;

/**
 * Lists the load phases: idle, in progress, two retry kinds and a message.
 */
public enum LoadState { NONE, PROGRESS, SETUP_RETRY, REFRESH_RETRY, MESSAGE }
