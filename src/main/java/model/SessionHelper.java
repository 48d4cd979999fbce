package model;

// Only ever constructed by the fund transfer screens; no member of it is used.
public class SessionHelper {
}
