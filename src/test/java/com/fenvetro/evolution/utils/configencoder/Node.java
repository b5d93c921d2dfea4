/*
 * Test bean that gives the encoder one property of each kind it handles differently: a string, an
 * int, a double, an enum, a Class, Node references that can form cycles or be shared, a
 * two-dimensional int array, and a list and a map. Every property is a plain get and set pair over
 * a private field.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Node {

    /**
     * Nested, so its class name is Node$Color, as in &%0.Node$Color.GREEN.
     */
    public enum Color { RED, GREEN }

    private String title;
    private int count;
    private double ratio;
    private Color color;
    private Class<?> type;
    private Node parent;
    private Node shared;
    private int[][] grid;
    /**
     * The list and map exist from construction, so entries can be added through the getters, and
     * setKids can make two nodes share one list.
     */
    private List<Node> kids = new ArrayList<Node>();
    private Map<String, Object> map = new HashMap<String, Object>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public Node getShared() {
        return shared;
    }

    public void setShared(Node shared) {
        this.shared = shared;
    }

    public int[][] getGrid() {
        return grid;
    }

    public void setGrid(int[][] grid) {
        this.grid = grid;
    }

    public List<Node> getKids() {
        return kids;
    }

    public void setKids(List<Node> kids) {
        this.kids = kids;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
