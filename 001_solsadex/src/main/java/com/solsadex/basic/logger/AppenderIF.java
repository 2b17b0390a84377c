package com.solsadex.basic.logger;

/**
 * Fonctionnalité attendue de la part des appenders.
 */
public interface AppenderIF {
    /**
     * Définir l'action de l'appender.
     * @param action action
     */
    void setAction(String action);

    /**
     * Définir l'activation.
     * @param activated si activé.
     */
    void setActivated(boolean activated);

    /**
     * Définir le nombre maximal d'erreur.
     * @param maxErrorCount nombre maximal d'erreur
     */
    void setMaxErrorCount(int maxErrorCount);

    /**
     * Obtenir le nom de l'appender.
     * @return nom de l'appender.
     */
    String getName();
}
