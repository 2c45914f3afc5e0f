package com.ixretia.policy.tools;

/**
 * This class attempts to erase characters printed to the console.
 */
public class InputMaskingThread extends Thread {

    /**
     * volatile so that stopMasking, called from another thread, ends the loop.
     */
    private volatile boolean masking = true;
    private char echochar = '*';
    /**
     * @param prompt The prompt displayed to the user
     */
    public InputMaskingThread(String prompt) {
        System.out.print(prompt);
    }

    /**
     * Begin masking...display asterisks (*)
     */
    public void run() {
        int priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            while(masking) {
                // A backspace and then the echo character overwrite the last typed character. The
                // 1 ms sleep at maximum priority keeps pace with typing.
                System.out.print("\b"+echochar);
                try {
                    // attempt masking at this rate
                    Thread.currentThread().sleep(1);
                }catch (InterruptedException iex) {
                    // Restores the interrupt flag and stops masking.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally { // restore the original priority
            Thread.currentThread().setPriority(priority);
        }
    }

    /**
     * Instruct the thread to stop masking
     */
    public void stopMasking() {
        this.masking = false;
    }
}
