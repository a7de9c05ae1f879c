package com.melvitix.pe.action;

public class PlaceholderAction implements Action {
}
