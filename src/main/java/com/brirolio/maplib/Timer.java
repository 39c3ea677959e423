package com.brirolio.maplib;

// Class Timer
public class Timer
{
    /**
     * start is in seconds. While running, the seconds since init are added (inc) or subtracted
     * (countdown) when read; they are folded into start only on pause.
     */
    private long start, init; // start singifie deja passe (depart=0), en secondes, init en ms
    // init est le temps en ms 'mis' par System.currentTimeMillis()
    private boolean paused;
    private boolean inc; // si inc=true le compte progresse vers le long (aucun but desire dans ce cas, a mesurer, variable 'stopwatch'), s'il est a false on cherche a tendre vers 0, on considere qu'il est d√©sire les valeurs negatives, la variable est 'timer'
    private void init()
    {
        start = 0;
        init = System.currentTimeMillis();
        paused = true;
        inc = true; // defaut
    }
    public Timer()
    {
        init();
    }
    /**
     * Pausing twice does nothing. Integer division drops the partial second, so a run of 2.9 s
     * adds 2 to start.
     */
    private void pause(boolean bPause)
    {
        if (bPause)
        {
            if (paused)
                return;
            paused = bPause;
            if (inc)
                start += (System.currentTimeMillis()-init)/1000;
            else
            {
                start -= (System.currentTimeMillis()-init)/1000;
                if (start<0)
                    start = 0;
            }
        }
        else
        {
            paused = bPause;
            init = System.currentTimeMillis();
        }
    }
    public boolean ispaused()
    {
        return (paused);
    }
    /**
     * The value encodes a command: 0 pauses, 1 resumes counting up, -1 resumes counting down. Any
     * other -n counts down from n, and n > 1 counts up from n-1, so set(61) starts at 60 s.
     */
    public void set(long value)
    {
        if (value==0)
            pause(true); // endtimer
        else if (value==1)
        {
            inc=true;
            if (paused)
                pause(false);
        }
        else if (value==-1)
        {
            inc=false;
            if (paused)
                pause(false);
        }
        else if (value<0)
        {
            inc = false;
            start = -value;
            pause(false);
        }
        else if (value>0)
        {
            inc = true;
            start = value - 1; // >0 car 1 a ete elimine precedemment
            pause(false);
        }
        else // value==0
            pause(true);
    }
    public long get()
    {
        if (paused)
            return (start);
        if (inc)
            return (start + (System.currentTimeMillis() - init) / 1000);
        else
        {
            long timenow = start - (System.currentTimeMillis() - init) / 1000;
            if (timenow < 0)
                timenow = 0;
            return (timenow);
        }
    }
    public long getstart()
    {
        if (paused)
            return (start);
        if (inc)
            return (start + (System.currentTimeMillis() - init) / 1000); // idem get() sans pause
        else
            return (start - (System.currentTimeMillis() - init) / 1000); // idem get() sans limite a 0
    }
    /**
     * A restored timer stays paused with inc true until set resumes it.
     */
    public void setstart(long s)
    {
        init(); // remet paused a true
        start = s;
    }
}
