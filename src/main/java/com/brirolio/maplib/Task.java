package com.brirolio.maplib;

import java.util.ArrayList;

// pile (sequence, etape) d'une tache, chainee a la tache precedente
public class Task
{
    private Task previous; // pile precedente
    private boolean alone; // continue si une seule tache
    // la valeur initiale de current est -1
    private ArrayList<Integer> numseq; // numeros de sequence de la pile
    private ArrayList<Integer> numstep; // numeros d'etape de la pile

    // les tableaux numseq, numstep sont dits 'dynamiques', ils representent une 'pile'
    // current represente la profondeur de cette pile, au depart (-1)
    private Integer current;

    public Task(Task previous, boolean alone)
    {
        this.previous = previous;
        this.alone = alone;
        numseq = new ArrayList<Integer>();
        numstep = new ArrayList<Integer>();
        current = -1; // initial stack is empty
    }

    public boolean isempty()
    {
        return (current < 0);
    }
    public void incstack(Integer seq, Integer step)
    {
        // The depth moves first, so slots left behind by decstack are overwritten with set and the
        // lists only grow when the stack is deeper than it has ever been.
        current ++;
        // au depart current vaut -1

        if (current >= numseq.size())
            numseq.add(current,seq);
        else
            numseq.set(current, seq);

        if (current >= numstep.size())
            numstep.add(current, step);
        else
            numstep.set(current, step);
    }
    /**
     * Only the depth moves; the old entries stay in the lists until a later incstack overwrites
     * them. Calling this on an empty stack does nothing.
     */
    public void decstack()
    {
        // ne pas permettre l'execution si on est au debut e la pile
        if (current<0)
            return;
        current --;
    }
    public void clearstack()
    {
        while (current>=0)
            decstack();
    }
    /**
     * The stack must not be empty: with current at -1, get throws IndexOutOfBoundsException. The
     * same holds for getseq and getstep.
     */
    public Integer incstep()
    {
        Integer step = numstep.get(current);
        step++;
        numstep.set(current, step);
        return (numstep.get(current));
    }
    public Integer getseq()
    {
        return (numseq.get(current));
    }
    public Integer getstep()
    {
        return (numstep.get(current));
    }
    public Task getprevious()
    {
        return (previous);
    }
    public boolean isalone()
    {
        return (alone);
    }
}
