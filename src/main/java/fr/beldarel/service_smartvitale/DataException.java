package fr.beldarel.service_smartvitale;

/**
 * Ends a card read; its message is what the reader reports ("Carte Invalide", ...).
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
