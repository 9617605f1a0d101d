/*
 * Stand-in for the face SDK's detected area of an ID card. The stand-in device detects nothing in
 * its frame: the whole frame is the card, so the rect carries no data.
 */
package com.oliveapp.face.livenessdetectorsdk.utilities.algorithms;

public class DetectedRect {
}
