/*
 * Stand-in for the host platform's OperationResult: what an operation gives back.
 */
package kd.bos.entity.operate.result;

public class OperationResult {
}
