/* Stand-in for libRtFacialOutline, the facial outline (landmark) model library that
 * com.cydelor.rttracker.RtFaceTracker loads beside libRtTracker. No package serves such a model, so
 * this is a plain stand-in: an empty library; the landmark outputs of libRtTracker's stand-in stay zeros. */
typedef int rt_facial_outline_empty;
