/*
 * A marker type with no members; the manager casts its pool to DefaultTaskPool.
 */
package com.cydelor.executors.threadpool;

interface TaskPool {
}
