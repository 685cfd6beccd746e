/*
 * The stages of one file's transfer; a new FileTransfer starts as TRANSFERRING.
 */
package model;

public enum TaskState {
    TRANSFERRING, CHECKING, FINISH, ERROR, CANCEL
}
