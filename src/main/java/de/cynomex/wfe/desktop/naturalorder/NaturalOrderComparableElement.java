package de.cynomex.wfe.desktop.naturalorder;

/**
 * Orders first by priority, then, for equal priorities, by a type-specific comparison.
 */
public interface NaturalOrderComparableElement<T extends NaturalOrderComparableElement> extends Comparable<NaturalOrderComparableElement> {
    /**
     * @return Die Priorität des Elementes. Elemente mit kleinerem Wert werden weiter vorne einsortiert.
     */
    Integer getPriority();

    /**
     * Zweite Stufe des Vergleiches, wird bei gleicher Priorität aufgerufen.
     * 
     * @param o2 Das andere Objekt welches dem aktuellen gegenüber gestellt wird.
     *
     * @return Das Ergebnis des Vergleiches innerhalb derselben Priorität.
     */
    int compareToInstanceOfSameType(T o2);

    /**
     * Erster Schritt der natürlichen Sortierung.
     * 
     * @param o2 Das andere Objekt welches dem aktuellen gegenüber gestellt wird.
     *
     * @return Zunächst das Ergebnis des Vergleiches über {@link #getPriority()}.
     * <br>
     * Ist die Priorität gleich, entscheidet {@link #compareToInstanceOfSameType(NaturalOrderComparableElement)}.
     */
    default int compareTo(NaturalOrderComparableElement o2) {
        // getPriority must never return null, or a NullPointerException is thrown. Example:
        // priority 1 against 3 gives a negative result, so the first element sorts earlier.
        int typeComparisonResult = this.getPriority().compareTo(o2.getPriority());
        if (typeComparisonResult != 0) {
            return typeComparisonResult;
        }
        // Unchecked cast. Elements that share a priority must be of the same type T, or the
        // implementing method throws ClassCastException.
        return compareToInstanceOfSameType((T) o2);
    }

}
