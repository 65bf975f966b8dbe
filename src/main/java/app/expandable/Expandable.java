package app.expandable;

/**
 * A view whose expanded state can be queried.
 */
public interface Expandable {

    /**
     * Returns the expanded state of this Expandable.
     *
     * @return The expanded state.
     */
    boolean isExpanded();
}
