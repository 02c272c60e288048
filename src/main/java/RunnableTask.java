/*
 * Adapts a Runnable to a TimerTask, forwarding each timer run.
 */
import java.util.TimerTask;

class RunnableTask extends TimerTask {
    protected Runnable run;

    public RunnableTask(Runnable run) {
    	this.run=run;
    }

    final public void run() {
    	run.run();
    }
}
