/*
 * Carries one message from RemoteConverterGateway to the server, written on a fresh object stream:
 * either a conversion of a collection to an instruction's formats, or a tyre kick whose response's
 * isAlive tells the gateway the server still answers.
 */
package com.lanrarix.document.converter;

import com.lanrarix.template.population.PopulatedFilesCollection;

import java.io.Serializable;

/**
 * A conversion asked of the server, or a tyre kick: a check that it still answers.
 */
public class RemoteConvertRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean tyreKick;
    private final PopulatedFilesCollection documents;
    private final ConversionInstruction instruction;

    public RemoteConvertRequest(PopulatedFilesCollection documents, ConversionInstruction instruction) {
        this(false, documents, instruction);
    }

    private RemoteConvertRequest(boolean tyreKick, PopulatedFilesCollection documents,
            ConversionInstruction instruction) {
        this.tyreKick = tyreKick;
        this.documents = documents;
        this.instruction = instruction;
    }

    /**
     * A tyre kick carries no documents or instruction, so both getters return null for it; check
     * isTyreKick first.
     */
    public static RemoteConvertRequest tyreKick() {
        return new RemoteConvertRequest(true, null, null);
    }

    public boolean isTyreKick() {
        return tyreKick;
    }

    public PopulatedFilesCollection getDocuments() {
        return documents;
    }

    public ConversionInstruction getInstruction() {
        return instruction;
    }
}
