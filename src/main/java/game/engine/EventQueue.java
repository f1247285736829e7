/*
 * Fixed-capacity FIFO ring of int codes, with offer and poll locking on the buffer so they can run
 * on different threads.
 */
package game.engine;

public class EventQueue {
    private int[] buffer;
    private int writeIndex, readIndex;
    private int count;


    public EventQueue(int capacity) {
        // A non-positive capacity falls back to 16.
        if (capacity <= 0) {
            capacity = 16;
        }
        buffer = new int[capacity];
        clear();
    }

    public void clear() {
        count = 0;
        writeIndex = 0;
        readIndex = 0;
    }

    public int poll() {
        synchronized (buffer) {
            if (count <= 0) {
                // Returns 0 when empty, so a queued 0 cannot be told apart from an empty queue.
                return 0;
            }
            int cod = buffer[readIndex++];
            if (readIndex >= buffer.length) {
                readIndex = 0;
            }
            --count;
            return cod;
        }
    }

    public boolean offer(int code) {
        synchronized (buffer) {
            // When the queue is full, the code is dropped and false is returned.
            if (count >= buffer.length) {
                return false;
            }

            buffer[writeIndex++] = code;
            if (writeIndex >= buffer.length) {
                writeIndex = 0;
            }
            ++count;
        }
        return true;
    }
}
