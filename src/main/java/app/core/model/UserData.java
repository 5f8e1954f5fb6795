package app.core.model;

/**
 * The page's userData preference, of which only the language is read.
 */
public class UserData {
    public String language;
}
