/*
 * Deletes a customer together with its projects, their protocols and the related synchronisation
 * entries. Create it through `forCustomer` and run it with `execute`. Each project's protocols are
 * deleted before the project, the project's sync data after it, and then the protocols found by a
 * separate customer-level search. The customer row goes last, after everything below it.
 */
package de.cynomex.wfe.desktop.ui.customer;

import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteCompleteCustomerCommand
{
    
    /**
     * The constructor is private, so this factory is the only way to build the command.
     */
    public static DeleteCompleteCustomerCommand forCustomer(Customer customer){
	return new DeleteCompleteCustomerCommand(customer);
    }
    
    private final Customer customerToDelete;
    private ProtocolDAO protocolDAO;
    private  ProjectDAO projectDAO;
    private CustomerDAO customerDAO;
    private SynchronisationDAO synchronisationDAO;
    
    /**
     * Each command creates its own DAO instances.
     */
    private DeleteCompleteCustomerCommand(Customer customerToDelete){
	this.customerToDelete = customerToDelete;
	protocolDAO = new ProtocolDAO();
	projectDAO = new ProjectDAO();
	customerDAO = new CustomerDAO();
	synchronisationDAO = new SynchronisationDAO();
    }
    
    /**
     * Runs projects, then customer-level protocols, then the customer, so the customer is deleted
     * only after the records below it.
     */
    public void execute(){
	deleteProjects();
	List<Protocol> customerProtocols = protocolDAO.searchProtocolsFromCustomerProject(customerToDelete.getId(), null, -1);
	deleteProtocols(customerProtocols);   
	customerDAO.delete(customerToDelete);
    }

    
    private void deleteProjects(){
	// Walks the project list and each project's protocol list as held by the in-memory customer
	// object.
	for(Project project: this.customerToDelete.getProjects()){
	    List<Protocol> projectProtocols = project.getProtocols();
	    deleteProtocols(projectProtocols);
	    projectDAO.delete(project);
	    // The project's sync entry is removed by uid after the project row itself.
	    synchronisationDAO.deleteSynchronisationData(Arrays.asList(project.getUid()));
	}
    }
    
    /**
     * Collects the uids of the protocols and of every photo, note and file attachment before
     * deleting. The protocols are deleted in one call, and sync data is then removed per uid list.
     * An empty list still makes the DAO calls, with empty lists.
     */
    private void deleteProtocols(List<Protocol> protocols){
	List<String> protocolUids = new ArrayList<String>();
	List<String> protocolPhotoUids = new ArrayList<String>();
	List<String> protocolNoteUids = new ArrayList<String>();
	List<String> protocolFileUids = new ArrayList<String>();
	
	for(Protocol protocol: protocols){
	    protocolUids.add(protocol.getUid());
	    protocol.getProtocolPhotos().forEach(protocolPhoto -> protocolPhotoUids.add(protocolPhoto.getUid()));
	    protocol.getProtocolNotes().forEach(protocolNote -> protocolNoteUids.add(protocolNote.getUid()));
	    protocol.getProtocolFileAttachments().forEach(protocolFile -> protocolFileUids.add(protocolFile.getUid()));
	}
	
	protocolDAO.delete(protocols);
	synchronisationDAO.deleteSynchronisationData(protocolPhotoUids);
	synchronisationDAO.deleteSynchronisationData(protocolNoteUids);
	synchronisationDAO.deleteSynchronisationData(protocolFileUids);
	synchronisationDAO.deleteSynchronisationData(protocolUids);
    
    }
}
