/*
 * Groups a list of service names with a list of Lawyer profiles. setLawyer fills the list that
 * getCollaborators returns; both lists are null until set and are kept by reference.
 */
package it.torletra.taranto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Staff implements Serializable {

    private static final long serialVersionUID = 4654112L;

    private ArrayList<String> services;
    private ArrayList<Lawyer> collaborators;

    public void setServices(ArrayList<String> pServices) { this.services = pServices; }
    public void setLawyer(ArrayList<Lawyer> pLawyer) { this.collaborators = pLawyer; }

    public ArrayList<String> getServices() {return this.services;}
    public ArrayList<Lawyer> getCollaborators() { return this.collaborators; }

}
