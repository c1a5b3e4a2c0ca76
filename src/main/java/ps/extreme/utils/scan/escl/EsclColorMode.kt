/*
 * Names the three colour modes available for eSCL scanning.
 */
package ps.extreme.utils.scan.escl

enum class EsclColorMode { Color, Gray, Bw }
