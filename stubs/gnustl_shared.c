/*
 * Stand-in for the maker's libgnustl_shared.so, the C++ runtime that Capture loads before
 * libCapture. The stand-in libCapture needs nothing from it, so it is empty.
 */
