/*
 * Lists the ways tracks can be played; streaming is the only one.
 */
package fr.norvivan.reciteurs1;

/** How the player plays the tracks. */
public enum PlayerType {
    STREAM
}
