/**
 * A list of tasks with its state. Each entry is 5 shorts.
 */
class TaskList {
    int state;
    short[][] entries = new short[0][5];
}
