/*
 * Wraps an Android Handler so that posted runnables and the message callback are reached from the
 * message queue only through weak references. Each posted runnable gets a Node that holds it
 * strongly and is linked into a list hanging off head, so it lives as long as this WeakHandler
 * does. The queue holds only the Node's WeakRunnable. When that wrapper runs, it unlinks its Node
 * and then runs the runnable. All list changes go through one shared lock.
 */
package com.talvaren.lib.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class WeakHandler
{
    private final WeakCallbackHandler handler;
    /**
     * Shared by every Node, so linking in enqueue and unlinking in Node.remove never overlap.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Sentinel with no runnable that is never removed; it anchors the list that keeps pending
     * runnables strongly reachable.
     */
    private Node  head = new Node(lock, null);

    public WeakHandler()
    {
        handler = new WeakCallbackHandler();
    }

    public WeakHandler(Handler.Callback callback)
    {
        // Only a weak reference to the callback is kept, so the caller must hold the callback
        // elsewhere or handleMessage drops messages silently.
        handler = new WeakCallbackHandler(new WeakReference(callback));
    }

    public WeakHandler(Looper looper)
    {
        handler = new WeakCallbackHandler(looper);
    }

    public final boolean post(Runnable runnable)
    {
        return handler.post(enqueue(runnable));
    }

    public final boolean postDelayed(Runnable runnable, long delayMillis)
    {
        return handler.postDelayed(enqueue(runnable), delayMillis);
    }

    /**
     * Null throws NullPointerException; otherwise a new Node is inserted directly after head
     * (newest first) and its weak wrapper is returned for posting.
     */
    private WeakRunnable enqueue(Runnable runnable)
    {
        if(runnable == null)
        {
            throw new NullPointerException("Runnable can't be null");
        } else
        {
            Node node = new Node(lock, runnable);
            Node node1 = head;
            // link the new node right after the head so it stays strongly reachable until it runs
            node1.lock.lock();
            try
            {
                if(node1.next != null)
                {
                    node1.next.prev = node;
                }
                node.next = node1.next;
                node1.next = node;
                node.prev = node1;
            }
            finally
            {
                node1.lock.unlock();
            }
            return node.task;
        }
    }

    static final class Node
    {

        Lock lock;
        Node next;
        Node prev;
        final Runnable runnable;
        final WeakRunnable task;

        public Node(Lock lock, Runnable runnable)
        {
            this.lock = lock;
            this.runnable = runnable;
            task = new WeakRunnable(new WeakReference(runnable), new WeakReference(this));
        }

        /**
         * Clears both links after splicing the neighbours together, so a second call finds prev
         * and next null and changes nothing.
         */
        public final WeakRunnable remove()
        {
            Lock lock1 = lock;
            lock1.lock();
            try
            {
                if(prev != null)
                {
                    prev.next = next;
                }
                if(next != null)
                {
                    next.prev = prev;
                }
                prev = null;
                next = null;
            }
            finally
            {
                lock1.unlock();
            }
            return task;
        }
    }

    /**
     * Static, so it holds no implicit reference to the enclosing WeakHandler.
     */
    static final class WeakCallbackHandler extends Handler
    {

        private final WeakReference callbackRef;

        @Override
        public final void handleMessage(Message message)
        {
            Handler.Callback callback;
            if(callbackRef == null)
            {
                return;
            }
                if((callback = ((Handler.Callback)callbackRef.get())) == null){
                    return;
                }else{
                callback.handleMessage(message);}
        }

        /**
         * The no-argument Handler constructor binds to the calling thread's Looper.
         */
        WeakCallbackHandler()
        {
            callbackRef = null;
        }

        WeakCallbackHandler(Looper looper)
        {
            super(looper);
            callbackRef = null;
        }

        WeakCallbackHandler(WeakReference weakreference)
        {
            callbackRef = weakreference;
        }
    }

    static final class WeakRunnable
        implements Runnable
    {

        private final WeakReference nodeRef;
        private final WeakReference runnableRef;

        /**
         * Unlinks the node before running, so the runnable can be collected afterwards; if the
         * WeakHandler and its list were already collected, both references are null and nothing
         * runs.
         */
        public final void run()
        {
            Runnable  runnable = (Runnable)runnableRef.get();
            Node node;
            if((node = (Node)nodeRef.get()) != null){
                node.remove();
            }
            if(runnable != null){
                runnable.run();
            }
        }

        WeakRunnable(WeakReference runnableRef, WeakReference nodeRef)
        {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }
    }

}
